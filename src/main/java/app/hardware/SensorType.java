/*
 * Describes a sensor type by its numeric code, a category and standard flag looked up in
 * SensorHardwareInfo tables, and two readable names built from the type string. When no type
 * string is given, the constructor fabricates one. It then takes the part after the last dot,
 * lowercases it and splits it on underscores. A trailing "uncalibrated" is moved to the front,
 * compound tokens are expanded, and known acronyms and abbreviations are rewritten before the
 * words are joined with spaces.
 */
package app.hardware;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SensorType {
  public final int typeCode;
  public final String typeName;
  public final String displayName;
  public final boolean oneShot;

  public final SensorCategory category;
  public final boolean standard;

  public static final Map<String, String[]> tokenExpansions = Map.ofEntries(
      Map.entry("hallic", new String[] {"hall", "ic"}));

  public static final Set<String> knownAbbreviations = Set.of("a", "agt", "als", "amd", "aod",
      "ap", "b", "bte", "cct", "cmc", "d", "dpc", "ffd", "fod", "fsm", "ftm", "har", "hrm", "ic",
      "ir", "led", "lge", "lts", "ltv", "oem", "pam", "pmd", "ps", "rgb", "rmd", "rpc", "rt",
      "sar", "stm", "tp", "uv", "vdis", "vmd");

  public static final Map<String, String> acronyms = Map.ofEntries(Map.entry("alc", "ALS"),
      Map.entry("dof", "DoF"), Map.entry("lg", "LGE"), Map.entry("sars", "SAR"),
      Map.entry("tof", "ToF"));

  public SensorType(int typeCode, String typeString, boolean oneShot) {
    this(typeCode, typeString, oneShot, null, null);
  }

  public SensorType(int typeCode, String typeString, boolean oneShot, String sensorName,
      String vendor) {
    if (typeString == null || typeString.isEmpty()) {
      StringBuilder typeBuilder = new StringBuilder();
      typeBuilder.append("unrecognised.");
      if (vendor != null && !vendor.isEmpty()) {
        typeBuilder.append(vendor.replace(' ', '_'));
      }
      typeBuilder.append("_type_");
      typeBuilder.append(typeCode);
      typeString = typeBuilder.toString();

      Log.w("SensorType", "Fabricated a raw type string of '" + typeString
          + "' for a sensor of type " + typeCode + ": "
          + (sensorName != null && !sensorName.isEmpty() ? sensorName : "<empty sensor name>"));
    }

    this.typeCode = typeCode;
    this.oneShot = oneShot;

    // Types missing from the group table fall back by reporting mode: one-shot sensors become
    // TRIGGER and all others become OTHER.
    SensorCategory group = SensorHardwareInfo.typeToGroup.get(typeCode);
    if (group == null) {
      group = oneShot ? SensorCategory.TRIGGER : SensorCategory.OTHER;
    }

    this.category = group;
    SensorTypeFilter filter = SensorHardwareInfo.sensorGroupsByType.get(group);
    // A type is standard only when its category's filter lists it as required; being listed as
    // optional is not enough.
    this.standard = filter != null && filter.required.contains(typeCode);

    String[] tokens = typeString.substring(typeString.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)
        .split("_");

    ArrayList<String> words = new ArrayList<>();
    String lastToken = tokens[tokens.length - 1];
    List<String> remaining;
    // For example, "android.sensor.gyroscope_uncalibrated" gives the tokens gyroscope and
    // uncalibrated, which become the words uncalibrated and gyroscope.
    if ("uncalibrated".equals(lastToken)) {
      words.add(lastToken);
      remaining = Arrays.asList(tokens).subList(0, tokens.length - 1);
    } else {
      remaining = Arrays.asList(tokens);
    }

    words.addAll(remaining);

    // Expand compound tokens (e.g. hallic -> hall, ic); expanded positions are checked again
    int pos = 0;
    while (pos < words.size()) {
      String[] expansion = tokenExpansions.get(words.get(pos));
      if (expansion != null) {
        if (expansion.length <= 0) {
          words.remove(pos);
          continue;
        }

        // The current slot takes the last expansion part and the earlier part is inserted before
        // it. For "hallic" the slot becomes "ic" with "hall" in front of it, and pos is not
        // advanced, so the inserted word is checked again.
        words.set(pos, expansion[expansion.length - 1]);
        for (int j = 0; j < expansion.length - 1; j++) {
          words.add(pos, expansion[0]);
        }
        continue;
      }
      pos++;
    }

    // Empty types are unknown
    if (words.isEmpty()) {
      words.add("unknown");
    }

    boolean isFirst = true;

    StringBuilder type = new StringBuilder();
    StringBuilder name = new StringBuilder();

    for (String word : words) {
      // Empty words, such as those left by doubled underscores, are skipped; isFirst stays
      // unchanged, so no extra separator is added.
      if (word.isEmpty()) {
        continue;
      }

      if (!isFirst) {
        type.append(' ');
        name.append(' ');
      }

      // Splits at every letter-digit boundary, so "tof8" becomes tof and 8, and each part can be
      // matched against the tables on its own.
      String[] words2 = word.split("((?<=[a-zA-Z])(?=[0-9]))|((?<=[0-9])(?=[a-zA-Z]))");

      boolean hadAcronym = false;

      for (int i = 0; i < words2.length; i++) {
        String word2 = words2[i];

        String acronym = acronyms.get(word2);
        if (acronym != null) {
          hadAcronym = true;
          words2[i] = acronym;
        } else if (knownAbbreviations.contains(word2)) {
          hadAcronym = true;
          words2[i] = word2.toUpperCase(Locale.ROOT);
        }
      }

      // The parts are rejoined without spaces only when one was replaced, so "tof8" becomes "ToF8"
      // and "als" becomes "ALS".
      if (hadAcronym) {
        StringBuilder builder2 = new StringBuilder();
        for (int i = 0; i < words2.length; i++) {
          String word2 = words2[i];
          if (word2 != null) {
            builder2.append(word2);
          }
        }
        word = builder2.toString();
      }

      char leading = Character.toUpperCase(word.charAt(0));
      String remaining2 = word.substring(1);

      type.append(word);
      // Only the first word is capitalised in displayName, while typeName keeps each word as
      // built: "light als" gives the typeName "light ALS" and the displayName "Light ALS".
      if (isFirst) {
        name.append(leading);
        name.append(remaining2);
      } else {
        name.append(word);
      }

      word.toUpperCase(Locale.ROOT);
      isFirst = false;
    }

    this.typeName = type.toString();
    this.displayName = name.toString();
  }
}
