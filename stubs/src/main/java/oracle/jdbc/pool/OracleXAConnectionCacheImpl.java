package oracle.jdbc.pool;

public class OracleXAConnectionCacheImpl extends OracleConnectionCacheImpl {}
