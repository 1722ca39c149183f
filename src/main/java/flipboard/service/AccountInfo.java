package flipboard.service;

/** Something stored as a row of a table in the app database. */
public interface AccountInfo {

    int getRowId();

    String getTableName();
}
