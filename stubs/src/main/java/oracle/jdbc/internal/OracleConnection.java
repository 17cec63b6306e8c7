package oracle.jdbc.internal;

public interface OracleConnection extends oracle.jdbc.OracleConnection {}
