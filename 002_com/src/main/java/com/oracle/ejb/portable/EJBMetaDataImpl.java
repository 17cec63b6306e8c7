package com.oracle.ejb.portable;

public class EJBMetaDataImpl
{
}
