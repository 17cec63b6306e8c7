package com.dorbevel.server.ejb.compilation.optimistic;

public class OptimisticEntityHomeCompilation
{
}
