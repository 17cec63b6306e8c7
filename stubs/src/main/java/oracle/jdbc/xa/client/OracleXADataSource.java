package oracle.jdbc.xa.client;

public class OracleXADataSource {}
