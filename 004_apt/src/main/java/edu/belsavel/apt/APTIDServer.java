/*
 * Remote contract for handing out, peeking at and resetting proposal IDs, each reporting failure
 * as ServletException.
 */
package edu.belsavel.apt;

import javax.servlet.ServletException;

public interface APTIDServer extends Server
{

	public String getNextProposalID(String iEmailAddress, String iIP)
			throws ServletException;

	public int getCurrentProposalID() throws ServletException;

	public void setCurrentProposalID(Integer iNewNextID) throws ServletException;

}
