/*
 * Loads scientific categories and their keywords from a text resource beside the class and exposes
 * them as an enum plus field factories for proposal forms. The resource is parsed once into an
 * immutable map when the outer class is initialized. Each ScientificCategory constant looks up its
 * display name in that map, ignoring case, while the enum is initialized. The category and keyword
 * fields built here take their legal values and limits from that enum and the MIN/MAX constants.
 */
package edu.belsavel.apt.model;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;

import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.fields.CosiConstrainedMultiSelection;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;

import gov.nasa.gsfc.util.MessageLogger;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CategoriesAndKeywords
{

  public static final String SCIENTIFICCATEGORY = "Scientific Category";
  public static final String SCIENCEKEYWORDS = "Science Keywords";
  public static final String ALTERNATE_CATEGORY = "Alternate Category";

  public enum ScientificCategory
  {
    SOLAR_SYSTEM("Solar System Astronomy"),
    EXOPLANETS("Exoplanets and Exoplanet Formation"),
    STELLAR_PHYSICS("Stellar Physics and Stellar Types"),
    STELLAR_POPULATIONS("Stellar Populations and the Interstellar Medium"),
    GALAXIES("Galaxies"),
    INTERGALACTIC_MEDIUM("Intergalactic Medium and the Circumgalactic Medium"),
    BLACK_HOLES("Supermassive Black Holes and Active Galaxies"),
    LARGE_SCALE("Large Scale Structure of the Universe");

    // Each member must provide the following
    private final String fName;
    private final List<String> fKeywords;

    ScientificCategory(String name)
    {
      fName = name;
      // Reading sKeywordsResource here triggers initialization of the outer class if it has not
      // yet run, so the map is loaded before the first constant is built.
      Optional<Map.Entry<String, List<String>>> first = sKeywordsResource.entrySet().stream()
              .filter(entry -> getName().equalsIgnoreCase(entry.getKey()))
              .findFirst();
      if (first.isPresent()) {
        fKeywords = first.get().getValue();
      } else {
        String message = "Category name " + fName + " does not match an entry in CategoriesAndKeywords.txt";
        MessageLogger.getInstance().writeError(this, message);
        // A name missing from the resource aborts enum initialization, so every later use of
        // ScientificCategory fails with an initialization error.
        throw new IllegalArgumentException(message);
      }
    }

    public List<String> getKeywords()
    {
      return fKeywords;
    }

    public String getName()
    {
      return fName;
    }

    @Override
    public String toString()
    {
      return fName;
    }
  }

  /**
   * Categories and their keywords, loaded from the resource file.
   */
  private static final Map<String, List<String>> sKeywordsResource = loadListsFromResource(Resources.getResource(CategoriesAndKeywords.class, "CategoriesAndKeywords.txt"));

  public static final int MINSCIENCEKEYWORDS = 2;
  public static final int MAXSCIENCEKEYWORDS = 5;


  public static ScientificCategory[] getScienceCategories()
  {
    return ScientificCategory.values();
  }

  public static Map<String, List<String>> loadListsFromResource(final URL pResource)
  {
    String resourceContent = null;
    try {
      resourceContent = Resources.toString(pResource, Charsets.UTF_8);
    } catch (final IOException pException) {
      // A read failure is printed rather than thrown.
      pException.printStackTrace();
      resourceContent = "";
    }
    // Expected layout: blocks separated by a blank line, each a name line ending in a colon
    // followed by one keyword per line. For example, "Galaxies:\nSpirals\nMergers" maps Galaxies
    // to [Spirals, Mergers]. Both LF and CRLF endings are accepted.
    final String [] categoryLists = resourceContent.split("\\r?\\n\\r?\\n");
    final ImmutableMap.Builder<String, List<String>> categoryListBuilder = ImmutableMap.builder();
    for (final String categoryList : categoryLists) {
      final String nameAndKeywords[] = categoryList.split(":\\r?\\n");
      assert nameAndKeywords.length == 2;
      categoryListBuilder.put(nameAndKeywords[0], Arrays.asList(nameAndKeywords[1].split("\\r?\\n")));
    }
    // ImmutableMap.Builder.build throws IllegalArgumentException if a category name appears twice.
    return categoryListBuilder.build();
  }


  public static Set<String> getValidScienceKeywords()
  {
    // A set, so a keyword shared by several categories appears once.
    final Set<String> keywords = new HashSet<>();
    for (final ScientificCategory category : CategoriesAndKeywords.ScientificCategory.values()) {
      keywords.addAll(category.getKeywords());
    }
    return keywords;
  }

  public static CosiConstrainedSelection<ScientificCategory> makeScienceCategoryField(TinaDocumentElement pDocument, String pFieldName, boolean pRequired)
  {
    return CosiConstrainedSelection.builder(pDocument, pFieldName, pRequired).setLegalValues(getScienceCategories()).build();
  }

  public static CosiConstrainedMultiSelection<String> makeKeywordsField(TinaDocumentElement pDocument)
  {
    // The keyword field requires between 2 and 5 selections.
    CosiConstrainedMultiSelection<String> keywords =
        CosiConstrainedMultiSelection.builder(pDocument, SCIENCEKEYWORDS, true).setMinSelections(MINSCIENCEKEYWORDS).setMaxSelections(MAXSCIENCEKEYWORDS).build();
    keywords.setToolTipText("Must choose from " + MINSCIENCEKEYWORDS + " to " + MAXSCIENCEKEYWORDS + " keywords from the list. This will allow better proposal to reviewer matches for referee assignments.");
    return keywords;
  }


}
