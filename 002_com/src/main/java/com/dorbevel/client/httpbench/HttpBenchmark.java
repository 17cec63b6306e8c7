package com.dorbevel.client.httpbench;

public class HttpBenchmark
{
}
