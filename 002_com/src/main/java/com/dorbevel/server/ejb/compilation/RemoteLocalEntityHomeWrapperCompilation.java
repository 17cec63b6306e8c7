package com.dorbevel.server.ejb.compilation;

public class RemoteLocalEntityHomeWrapperCompilation
{
}
