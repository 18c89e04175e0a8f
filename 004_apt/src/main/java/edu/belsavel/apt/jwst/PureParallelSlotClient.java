package edu.belsavel.apt.jwst;

import edu.belsavel.apt.AptClient;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Client to support operations on pure parallel slots.
 *
 */
public class PureParallelSlotClient extends AptClient<PureParallelSlotServerImpl>  {

  public PureParallelSlotClient() {
    // Integer.getInteger gives null when the property is unset or not an integer.
    super("JWST Pure Parallel Slot", Integer.getInteger("apt.parallel.slots.timeout"), false);
  }
  
  public PureParallelSlotClient(Properties iProperties) {
    super("JWST Pure Parallel Slot", Integer.getInteger("apt.parallel.slots.timeout"), false, iProperties);
  }
  
  @Override
  protected PureParallelSlotServerImpl getServer() {
    return getAPTServer().getPureParallelSlotServer(getPropertiesForServer());
  }
  
  /**
   * Finds all JWST Pure Parallel Slots.
   * Deprecated; use the method including a parameter.
   * @return A Collection of all JWST Parallel Slots.
   */
  @Deprecated
  public Collection<PureParallelSlotServer.PureParallelSlot> findPureParallelSlots() {
    // The server method is chosen by this name string, so it has to match the method on
    // PureParallelSlotServer.
    APTRequest lRequest = new APTRequest("findPureParallelSlots");
    APTResponse lResponse = sendRequest(lRequest);
    // An unchecked cast, so a wrong element type only shows up when the elements are used.
    return (Collection<PureParallelSlotServer.PureParallelSlot>) lResponse.getResponse();
  }
  
  /**
   * Finds the JWST Pure Parallel Slots for a given parallel program.
   * @param iParallelProgramID Integer program ID
   * @return A Collection of the parallel slots for the given program.
   */
  public Collection<PureParallelSlotServer.PureParallelSlot> findPureParallelSlots(Integer iParallelProgramID) {
    // The Class array picks the Integer overload, so the parameter type has to stay Integer rather
    // than int.
    APTRequest lRequest = new APTRequest("findPureParallelSlots",
        new Object[]{iParallelProgramID},
        new Class[]{Integer.class});
    APTResponse lResponse = sendRequest(lRequest);
    return (Collection<PureParallelSlotServer.PureParallelSlot>) lResponse.getResponse();
  }

  /**
   * Finds the parallel program assigned to each prime visit with assigned slots.
   * @return A Map from prime visit ID to parallel program ID.
   */
  public Map<String, String> findPureParallelSlotAssignments() {
    APTRequest lRequest = new APTRequest("findPureParallelSlotAssignments");
    APTResponse lResponse = sendRequest(lRequest);
    return (Map<String, String>) lResponse.getResponse();
  }
  
}
