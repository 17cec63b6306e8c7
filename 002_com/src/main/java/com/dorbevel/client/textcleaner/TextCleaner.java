package com.dorbevel.client.textcleaner;

public class TextCleaner
{
}
