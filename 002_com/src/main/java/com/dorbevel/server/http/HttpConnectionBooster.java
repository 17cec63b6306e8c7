package com.dorbevel.server.http;

/**
 * The type of HttpServer's booster slot, which the server only ever clears; it holds nothing.
 */
public class HttpConnectionBooster
{
}
