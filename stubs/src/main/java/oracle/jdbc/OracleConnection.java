package oracle.jdbc;

public interface OracleConnection extends java.sql.Connection {}
