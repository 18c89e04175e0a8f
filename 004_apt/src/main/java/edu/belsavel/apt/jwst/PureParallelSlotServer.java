/*
 * Declares the lookups a pure parallel slot server offers and the serializable value types it
 * returns. A PrimeVisit holds one prime visit's fixed attributes and target position and collects
 * its PureParallelSlot objects. Each slot points back to its visit and copies the visit's RA, Dec
 * and galactic latitude when built. Both types are identified by a transient string ID formed from
 * their numeric fields. equals and hashCode compare that ID, and readObject rebuilds it after
 * deserialization.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.Server;
import edu.belsavel.util.angle.Angle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for retrieving pure parallel slot information.
 */
public interface PureParallelSlotServer extends Server {

  public Collection<PureParallelSlot> findPureParallelSlots();
  
  public Collection<PureParallelSlot> findPureParallelSlots(Integer iParallelProgramID);
  
  public Map<String, String> findPureParallelSlotAssignments();
  
  @SuppressWarnings("deprecation")
  public static class PrimeVisit implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Both transient fields are skipped by serialization; slots comes back null because field
     * initializers do not run on deserialization, which is why addSlot checks for null.
     */
    public transient String visit_id;
    public transient List<PureParallelSlot> slots = new ArrayList<>();

    public final int program;
    public final int observation;
    public final int visit;
    public final StatusServer.JwstVisitStatus status;
    public final String prime_si;
    public final String serial_si;
    public final String parallel_si;
    public final float data_volume;
    public final int number_of_scas;
    private final String target_name;
    private final float ra;
    private final float dec;

    public PrimeVisit(int iProgram, int iObservation, int iVisit, StatusServer.JwstVisitStatus iVisitStatus, float iDataVolume,
        int iNumScas, String iPrimeSI, String iSerialSI, String iParallelSI, String iTargetName, float iRa, float iDec) {
      program = iProgram;
      observation = iObservation;
      visit = iVisit;
      status = iVisitStatus;
      data_volume = iDataVolume;
      number_of_scas = iNumScas;
      // Interning makes equal instrument names share one String instance across the many visits
      // loaded.
      prime_si = iPrimeSI != null ? iPrimeSI.intern() : null;
      serial_si = iSerialSI != null ? iSerialSI.intern() : null;
      parallel_si = iParallelSI != null ? iParallelSI.intern() : null;
      target_name = iTargetName;
      ra = iRa;
      dec = iDec;
      // Zero-padded concatenation, e.g. program 1234, observation 5, visit 1 gives "01234005001".
      visit_id = String.format("%05d%03d%03d", program, observation, visit);
    }

    public String getTargetName() {
      return target_name;
    }

    public float getRa() {
      return ra;
    }

    public float getDec() {
      return dec;
    }

    /**
     * Associates a pure parallel slot with this prime visit.
     */
    public void addSlot(PureParallelSlot iSlot) {
      // Needed after deserialization, when slots is null.
      if (slots == null) {
        slots = new ArrayList<>();
      }
      slots.add(iSlot);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // visit_id is transient, so without this line a deserialized visit would fail in equals and
      // hashCode.
      visit_id = String.format("%05d%03d%03d", program, observation, visit);
    }

    /**
     * Visits with the same program, observation and visit numbers are equal whatever their other
     * fields hold.
     */
    public boolean equals(Object iVisit) {
      return (iVisit instanceof PrimeVisit && visit_id.equals(((PrimeVisit) iVisit).visit_id));
    }

    public int hashCode() {
      return visit_id.hashCode();
    }

    /**
     * Calculates the galactic latitude (in degrees) of this visit's J2000 RA and Dec.
     */
    public float getGalacticLatitude() {
      // Position of the north galactic pole in J2000 coordinates, in radians.
      final double northGalacticPoleRaJ2000 = Angle.degrees(192.86).inRadians();
      final double northGalacticPoleDecJ2000 = Angle.degrees(27.13).inRadians();

      double lRaRadians = Angle.degrees(ra).inRadians();
      double lDecRadians = Angle.degrees(dec).inRadians();

      // Uses sin b = cos δ cos δp cos(α − αp) + sin δ sin δp; a target at the pole itself gives
      // cos 0 = 1 and sin b = 1, so b = 90°.
      double latitudeRadians = Math.asin(
          Math.cos(lDecRadians) * Math.cos(northGalacticPoleDecJ2000) * Math.cos(lRaRadians - northGalacticPoleRaJ2000) + Math.sin(lDecRadians)
              * Math.sin(northGalacticPoleDecJ2000));

      // Converts radians back to degrees, giving a value in the −90 to 90 range of asin.
      return (float)(latitudeRadians * 180 / Math.PI);
    }

    /**
     * Calculates the ecliptic latitude (in degrees) of this visit's RA and Dec.
     */
    public float getEclipticLatitude() {
      // The Earth's axial tilt, used to rotate equatorial coordinates into ecliptic ones.
      final double obliquityAsRadians = Angle.degrees(23.439).inRadians();

      double lRaRadians = Angle.degrees(ra).inRadians();
      double lDecRadians = Angle.degrees(dec).inRadians();

      // Uses sin β = sin δ cos ε − cos δ sin ε sin α; RA 270°, Dec 66.561° gives sin(δ + ε) = sin
      // 90° = 1, so β = 90°, the ecliptic pole.
      double latitudeRadians = Math.asin(Math.sin(lDecRadians) * Math.cos(obliquityAsRadians) - Math.cos(lDecRadians) * Math.sin(obliquityAsRadians)
          * Math.sin(lRaRadians));
      return (float)(latitudeRadians * 180 / Math.PI);
    }
  }

  @SuppressWarnings("deprecation")
  public static class PureParallelSlot implements Serializable {

    private static final long serialVersionUID = 1L;
    public transient String slot_id;

    public final PureParallelSlotStatus status;
    public final PrimeVisit visit;
    public final int pointing_sequence_number;
    public final int external_parallel_slot_duration;
    public final int dark_parallel_slot_duration;
    @Deprecated
    public final float ra;
    @Deprecated
    public final float dec;
    @Deprecated
    public final float lat;

    public final float v2;
    public final float v3;

    public final float idealX;
    public final float idealY;

    public final String aperName;

    public final int dither_point_index;
    public final int exposure_spec_order_number;

    public PureParallelSlot(PrimeVisit iVisit, int iPointingSequenceNumber, int iExternalSlotDuration, int iDarkSlotDuration, float iV2, float iV3,
        float iIdealX, float iIdealY, String iAperName, PureParallelSlotStatus iStatus, int iDitherPointIndex, int iExpSpecOrderNumber) {
      visit = iVisit;
      pointing_sequence_number = iPointingSequenceNumber;
      external_parallel_slot_duration = iExternalSlotDuration;
      dark_parallel_slot_duration = iDarkSlotDuration;
      // These copies are taken once from the visit, so iVisit must be non-null; lat is the
      // galactic latitude, not the ecliptic one.
      ra = visit.getRa();
      dec = visit.getDec();
      lat = visit.getGalacticLatitude();
      v2 = iV2;
      v3 = iV3;
      idealX = iIdealX;
      idealY = iIdealY;
      aperName = iAperName;
      status = iStatus;
      dither_point_index = iDitherPointIndex;
      exposure_spec_order_number = iExpSpecOrderNumber;
      // Appends the pointing sequence number padded to four digits, e.g. "01234005001_0007" for
      // sequence 7.
      slot_id = String.format("%s_%04d", visit.visit_id, pointing_sequence_number);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // defaultReadObject restores the visit first, including its own rebuilt visit_id, so the
      // slot ID can be formed from it here.
      slot_id = String.format("%s_%04d", visit.visit_id, pointing_sequence_number);
    }

    public String toString() {
      return "Pure Parallel Slot: " + slot_id;
    }

    public boolean equals(Object iSlot) {
      // Slots are equal when their visit ID and pointing sequence number match.
      return (iSlot instanceof PureParallelSlot && slot_id.equals(((PureParallelSlot) iSlot).slot_id));
    }

    public int hashCode() {
      return slot_id.hashCode();
    }

    public static enum PureParallelSlotStatus {
      ASSIGNED, ATTACHED, AVAILABLE, UNAVAILABLE
    }

  }

}
