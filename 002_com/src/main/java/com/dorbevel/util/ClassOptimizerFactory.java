package com.dorbevel.util;

public class ClassOptimizerFactory
{
}
