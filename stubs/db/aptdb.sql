-- Stand-in for the APTDB database (Microsoft SQL Server): the proposal ID counters, the submission
-- counters and the stored procedures NextHstProposal and NextProgram, for H2 in MODE=MSSQLServer.
-- Loaded afresh by stubs/db/h2.sh start.
DROP ALL OBJECTS;

-- The next HST proposal ID of each mode (HstIDServerImpl).
CREATE TABLE hst_proposal_id (next_operational_id INT NOT NULL, next_test_id INT NOT NULL);
INSERT INTO hst_proposal_id VALUES (17651, 90001);

-- The next JWST program ID of each mode (JwstIDServerImpl).
CREATE TABLE program_id (next_operational_program INT NOT NULL, next_test_program INT NOT NULL);
INSERT INTO program_id VALUES (6501, 9501);

-- Submission attempts and successes of an HST proposal, per phase and mode (HstSubmissionServerImpl).
-- The queries compare test with 'true'/'false', which H2 does not compare with a BIT (BOOLEAN), so
-- test is a character column here.
CREATE TABLE hst_submission_counters (program INT NOT NULL, phase INT NOT NULL, test VARCHAR(5) NOT NULL,
    attempts INT NOT NULL, successes INT NOT NULL, PRIMARY KEY (program, phase, test));
INSERT INTO hst_submission_counters VALUES (17001, 1, 'false', 3, 2), (17001, 2, 'false', 1, 1), (17002, 1, 'true', 2, 0);

-- Submission attempts and successes of a JWST program, per mode (JwstSubmissionServerImpl).
CREATE TABLE submission_counters (program INT NOT NULL, test VARCHAR(5) NOT NULL,
    attempts INT NOT NULL, successes INT NOT NULL, PRIMARY KEY (program, test));
INSERT INTO submission_counters VALUES (1001, 'false', 2, 2), (1002, 'true', 1, 0);

-- NextHstProposal @mode ('operational' or 'test'), @value, @id OUTPUT: with no @value hands out the
-- next ID of the mode and advances the counter; with a @value sets the counter to it. The OUT
-- parameter is the third column of the row returned.
CREATE ALIAS NextHstProposal AS $$
java.sql.ResultSet nextHstProposal(java.sql.Connection iConnection, String iMode, Integer iValue, Integer iId)
        throws java.sql.SQLException {
    org.h2.tools.SimpleResultSet lResult = new org.h2.tools.SimpleResultSet();
    lResult.addColumn("MODE", java.sql.Types.VARCHAR, 20, 0);
    lResult.addColumn("VALUE", java.sql.Types.INTEGER, 10, 0);
    lResult.addColumn("ID", java.sql.Types.INTEGER, 10, 0);
    if (iConnection.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
        return lResult;
    }
    String lColumn;
    if ("operational".equalsIgnoreCase(iMode)) {
        lColumn = "next_operational_id";
    } else if ("test".equalsIgnoreCase(iMode)) {
        lColumn = "next_test_id";
    } else {
        throw new java.sql.SQLException("Unknown mode " + iMode);
    }
    java.sql.PreparedStatement lUpdate = iConnection.prepareStatement(iValue == null
            ? "update hst_proposal_id set " + lColumn + " = " + lColumn + " + 1"
            : "update hst_proposal_id set " + lColumn + " = ?");
    if (iValue != null) {
        lUpdate.setInt(1, iValue);
    }
    lUpdate.executeUpdate();
    java.sql.ResultSet lNext = iConnection.createStatement().executeQuery("select " + lColumn + " from hst_proposal_id");
    lNext.next();
    lResult.addRow(iMode, iValue, iValue == null ? lNext.getInt(1) - 1 : lNext.getInt(1));
    return lResult;
}
$$;

-- NextProgram @mode, @pps (the PPS database), @value, @id OUTPUT: as NextHstProposal for JWST
-- programs, but a handed-out ID skips the programs the PPS database already has in program_track
-- (none when that database or table is not there). The OUT parameter is the fourth column.
CREATE ALIAS NextProgram AS $$
java.sql.ResultSet nextProgram(java.sql.Connection iConnection, String iMode, String iPps, Integer iValue, Integer iId)
        throws java.sql.SQLException {
    org.h2.tools.SimpleResultSet lResult = new org.h2.tools.SimpleResultSet();
    lResult.addColumn("MODE", java.sql.Types.VARCHAR, 20, 0);
    lResult.addColumn("PPS", java.sql.Types.VARCHAR, 128, 0);
    lResult.addColumn("VALUE", java.sql.Types.INTEGER, 10, 0);
    lResult.addColumn("ID", java.sql.Types.INTEGER, 10, 0);
    if (iConnection.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
        return lResult;
    }
    String lColumn;
    if ("operational".equalsIgnoreCase(iMode)) {
        lColumn = "next_operational_program";
    } else if ("test".equalsIgnoreCase(iMode)) {
        lColumn = "next_test_program";
    } else {
        throw new java.sql.SQLException("Unknown mode " + iMode);
    }
    if (iValue != null) {
        java.sql.PreparedStatement lSet = iConnection.prepareStatement("update program_id set " + lColumn + " = ?");
        lSet.setInt(1, iValue);
        lSet.executeUpdate();
        lResult.addRow(iMode, iPps, iValue, iValue);
        return lResult;
    }
    // The PPS database is a sibling of this one in the H2 server, opened in this same process.
    java.sql.ResultSet lPath = iConnection.createStatement().executeQuery("select DATABASE_PATH()");
    lPath.next();
    java.io.File lPps = iPps == null ? null : new java.io.File(new java.io.File(lPath.getString(1)).getParentFile(), iPps);
    boolean lTaken = true;
    int lId = 0;
    while (lTaken) {
        iConnection.createStatement().executeUpdate("update program_id set " + lColumn + " = " + lColumn + " + 1");
        java.sql.ResultSet lNext = iConnection.createStatement().executeQuery("select " + lColumn + " from program_id");
        lNext.next();
        lId = lNext.getInt(1) - 1;
        lTaken = false;
        if (lPps != null) {
            try (java.sql.Connection lPpsConnection = java.sql.DriverManager.getConnection(
                    "jdbc:h2:" + lPps + ";IFEXISTS=TRUE;MODE=MSSQLServer", "sa", "");
                 java.sql.PreparedStatement lQuery = lPpsConnection.prepareStatement("select 1 from program_track where program = ?")) {
                lQuery.setInt(1, lId);
                lTaken = lQuery.executeQuery().next();
            } catch (java.sql.SQLException ex) {
                // no such database or table: nothing is taken
            }
        }
    }
    lResult.addRow(iMode, iPps, null, lId);
    return lResult;
}
$$;
