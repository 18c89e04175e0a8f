package edu.belsavel.apt.model;

import com.google.common.collect.ImmutableList;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiString;
import edu.belsavel.CoSI.collections.CosiList;
import edu.belsavel.apt.model.solarsystem.SolarSystemConstants;
import edu.belsavel.apt.mossclient.MossTarget;
import edu.belsavel.apt.view.EphemerisContainerFormBuilder;
import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.tina.model.fields.CosiTinaField;
import edu.belsavel.tina.model.fields.TinaCosiDate;
import edu.belsavel.tina.model.fields.TinaCosiDuration;
import edu.belsavel.utilities.Duration;
import edu.belsavel.utilities.moss.MossPosition;

import java.util.Date;
import java.util.List;

/**
 * Holds the ephemeris positions together with the start, end, step size and center used to
 * retrieve them through fEphemerisRetriever.
 */
public abstract class EphemerisContainer
    extends AbstractTinaDocumentElement implements MossTarget
{
  static
  {
    FormFactory.registerFormBuilder(EphemerisContainer.class, new EphemerisContainerFormBuilder());
  }

  private static final String EPHEMERIS_START = "Start";
  private static final String EPHEMERIS_END = "End";
  private static final String STEP_SIZE = "Step Size";
  private static final String EPHEMERIS_CENTER = "Ephemeris Center";

  /**
   * Runs before the constructor body, so the retriever receives this container before
   * Cosi.completeInitialization.
   */
  protected final EphemerisRetriever fEphemerisRetriever = new EphemerisRetriever(this);

  /**
   * Stores the Target we queried Moss to calculate the current Ephemeris for.
   */
  private Target fEphemerisTarget;

  /**
   * Stores the ephemeris positions.
   */
  private CosiList<MossPosition> fEphemeris = CosiList.arrayList();

  /**
   * Stores the step size for use when retrieving ephemeris.
   **/
  private TinaCosiDuration fEphemerisStepSize = new TinaCosiDuration(this, STEP_SIZE, false, new Duration(1.0, Duration.SECONDS), null);

  /**
   * Start and end dates of the ephemeris.
   */
  protected final CosiTinaField<Date> fEphemerisStart = (CosiTinaField) new TinaCosiDate(this, EPHEMERIS_START, false, TinaConstants.sEarliestDate, TinaConstants.sLatestDate);
  protected final CosiTinaField<Date> fEphemerisEnd = (CosiTinaField) new TinaCosiDate(this, EPHEMERIS_END, false, TinaConstants.sEarliestDate, TinaConstants.sLatestDate);

  /**
   * Stores the center of the ephemeris, HUBBLE or EARTH
   * EARTH meaning geocentric coordinate system of Earth centered
   */
  protected final CosiConstrainedSelection<EphemerisCenter> fEphemerisCenter = CosiConstrainedSelection.builder(this, EPHEMERIS_CENTER, true).build();


  /**
   * The date that the ephemeris was obtained.
   */
  protected CosiString fDateObtained = new CosiString();

  /**
   * Computes the midpoint of the length
   */
  public static int computeEphemerisMidpoint(int pLength)
  {
    // For example, 5 gives 2, 4 gives 2 and 0 gives 0. For negative lengths floor differs from
    // integer division: -3 gives -2.
    return (int)Math.floor(pLength / 2.0);
  }

  public EphemerisContainer()
  {
    Cosi.completeInitialization(this, EphemerisContainer.class);
  }

  /**
   * Generic coordinate system choices (HUBBLE or EARTH centered)
   */
  public enum EphemerisCenter
  {
    HUBBLE(SolarSystemConstants.EARTH_STD_TARGET.HUBBLE.name()),
    EARTH(SolarSystemConstants.LVL1_STD_TARGET.EARTH.name());

    private String fName;

    private EphemerisCenter(String pName)
    {
      fName = pName;
    }

    /**
     * @return the name
     */
    public String getName()
    {
      return fName;
    }
  }

  public void setEphemerisCenterLegalValues(List<EphemerisCenter> values)
  {
    // The field and the retriever are updated together so their legal centers stay the same.
    // Setting only one lets them diverge.
    fEphemerisCenter.setLegalValues(values);
    fEphemerisRetriever.setLegalEphemerisCenterInputValues(values);
  }

  public abstract EphemerisCenter getDefaultEphemerisCenter();

  public void setDefaultEphemerisCenter()
  {
    fEphemerisCenter.set(getDefaultEphemerisCenter());
    // getDefaultEphemerisCenter is called twice, so it must return the same value on each call for
    // field and retriever to agree.
    fEphemerisRetriever.setEphemerisCenterInput(getDefaultEphemerisCenter());
  }

  /**
   * Ask implementing classes to call the commands to retrieve legal/default ephemeris values.
   */
  public abstract void generateEphemeris(EphemerisRetriever pEphemerisRetriever);

  /**
   * Returns the name of the user supplied Ephemeris Center.
   */
  @Override
  public String getEphemCenter()
  {
    // Throws NullPointerException when no center is selected.
    return getEphemerisCenter().getName();
  }

  @Override
  public void clear()
  {
    // Resets positions, step size, start and end only. The center, the obtained date and
    // fEphemerisTarget are kept.
    fEphemeris.clear();
    fEphemerisStepSize.setValue(null);
    fEphemerisStart.setValue(null);
    fEphemerisEnd.setValue(null);
  }

  public String getDateObtained()
  {
    return (String)fDateObtained.get();
  }

  public void setDateObtained(String pDate)
  {
    fDateObtained.set(pDate);
  }

  public EphemerisCenter getEphemerisCenter()
  {
    return fEphemerisCenter.get();
  }

  public void setEphemerisCenter(EphemerisCenter pEphemerisCenter)
  {
    fEphemerisCenter.set(pEphemerisCenter);
  }

  public void setEphemerisCenterFromString(String pEphemerisCenter)
  {
    fEphemerisCenter.setValueFromString(pEphemerisCenter);
  }

  public EphemerisRetriever getEphemerisRetriever()
  {
    return fEphemerisRetriever;
  }

  /**
   * Ask implementing classes to return the target that the ephemeris belongs to.
   */
  public abstract Target getTarget();

  public List<MossPosition> getEphemeris()
  {
    // Returns a read-only snapshot that later changes do not affect. ImmutableList.copyOf throws
    // if any position is null.
    return ImmutableList.copyOf(fEphemeris);
  }

  public void setEphemeris(List<MossPosition> pEphemerisList)
  {
    // Clears before adding, so if addAll throws, the list is left empty.
    fEphemeris.clear();
    fEphemeris.addAll(pEphemerisList);
  }

  public String getStepSizeAsString()
  {
    return fEphemerisStepSize.getValueAsString();
  }

  /**
   * Stored value is the current step size between ephemeris points
   */
  public Duration getStepSize()
  {
    return fEphemerisStepSize.getValue();
  }

  public void setStepSizeFromString(String pText)
  {
    fEphemerisStepSize.setValueFromString(pText);
  }

  public void setStepSize(Duration value)
  {
    fEphemerisStepSize.setValue(value);
  }

  public Target getEphemerisTarget()
  {
    return fEphemerisTarget;
  }

  public void setEphemerisTarget(Target target)
  {
    // Plain field, not a Cosi value, and clear() does not reset it.
    fEphemerisTarget = target;
  }
  
  /**
   * Stored value is the starting date for the ephemeris
   */
  public Date getEphemerisStart()
  {
    return fEphemerisStart.getValue();
  }

  public void setEphemerisStart(Date pStartDate)
  {
    fEphemerisStart.set(pStartDate);
  }

   /**
   * Stored value is the ending date for the ephemeris
   */
  public Date getEphemerisEnd()
  {
    return fEphemerisEnd.getValue();
  }

  public void setEphemerisEnd(Date pEndDate)
  {
    fEphemerisEnd.set(pEndDate);
  }



}
