package oracle.jdbc.xa.client;

public class OracleXAResource {}
