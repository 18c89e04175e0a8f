/*
 * Server side of the proposal ID service for one mission and mode. The three public methods log
 * each request, hand the database work to subclass hooks, and turn any SQLException into a
 * ServletException after closing the database connection. Subclasses supply the ID arithmetic
 * through getNextID and setNextID, and the read-only lookup through peekNextIDQuery, which
 * getCurrentProposalID runs itself. All three are synchronized on the instance, so one server
 * object handles ID requests one at a time.
 */
package edu.belsavel.apt;

import edu.belsavel.hst.database.DatabaseConnector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public abstract class APTIDServerImpl extends DBClient implements APTIDServer
{
	/**
	 * Static, so every subclass, mission and mode logs under the interface's name.
	 */
	protected static final Logger logger = Logger.getLogger(APTIDServer.class.getName());

	//Local Fields**********************************************************************************************************
	private APTServers.Mission fMission;
	private APTServers.Mode fMode;

	//Constructor**********************************************************************************************************
	protected APTIDServerImpl(DatabaseConnector.DbPropertySet iDB, Properties iProp, APTServers.Mission iMission, APTServers.Mode iMode)
	{
		super(iDB, iProp);
		fMission = iMission;
		fMode = iMode;
	}

	//Getters**************************************************************************************************************
	protected APTServers.Mode getMode()
	{
		return fMode;
	}

	//Abstract Methods*****************************************************************************************************
	protected abstract String peekNextIDQuery();

	protected abstract int getNextID() throws SQLException;

	protected abstract void setNextID(int iNextID) throws SQLException;

	//Class Methods********************************************************************************************************
	@Override
	public synchronized String getNextProposalID(String iEmailAddress, String iIP) throws ServletException
	{

		logger.log(Level.INFO, "New {0} {1} ID requested by: {2} at IP address {3}",
				new Object[]{fMission, fMode, iEmailAddress, iIP});

		try
		{
			int ID = getNextID();
			logger.log(Level.INFO, "Returning ID: {0}", ID);
			return String.valueOf(ID);
		}
		catch (SQLException ex)
		{
			logger.log(Level.SEVERE, "Error getting next ID", ex);
			// Closing here releases the connection the failed call used; later calls obtain one
			// again through getDBConnection.
			closeDBConnection();
			throw new ServletException("SQL Exception getting next ID", ex);
		}
	}

	@Override
	public synchronized int getCurrentProposalID() throws ServletException
	{

		logger.log(Level.INFO, "Peeking next {0} ID", fMission);
		try
		{

			Connection lConnection = getDBConnection();
			// Only the statement is in the try-with-resources; closing it also closes its
			// ResultSet, while the connection is not closed here and stays available to later
			// calls.
			try (Statement lStatement = lConnection.createStatement())
			{
				String query = peekNextIDQuery();
				ResultSet lResult = lStatement.executeQuery(query);
				if (lResult.next())
				{
					// Only column 1 of the first row is read; an empty result becomes an
					// SQLException below and so a ServletException.
					int ID = lResult.getInt(1);
					logger.log(Level.INFO, "Next ID will be: {0}", ID);
					return ID;
				}
				else
				{
					throw new SQLException("Query " + query + " returned no results");
				}
			}
		}
		catch (SQLException ex)
		{
			logger.log(Level.SEVERE, "Error peeking next ID", ex);
			closeDBConnection();
			throw new ServletException("SQL Exception peeking next ID", ex);
		}
	}

	@Override
	public synchronized void setCurrentProposalID(Integer iNewNextID) throws ServletException
	{
		logger.log(Level.INFO, "Resetting next {0} {1} ID to: {2}", new Object[]{fMission, fMode, iNewNextID});
		try
		{
			// The Integer is unboxed here, so a null argument throws NullPointerException, which
			// the SQLException handler does not catch.
			setNextID(iNewNextID);
		}
		catch (SQLException ex)
		{
			logger.log(Level.SEVERE, "Error resetting next ID", ex);
			closeDBConnection();
			throw new ServletException("SQL Exception setting next ID", ex);
		}
	}

	@Override
	public String asString()
	{
		return toString();
	}

	@Override
	public String toString()
	{
		return String.format("%s %s ID Server", fMission, fMode);
	}
}
