/*
 * Builds the order of note indices used for lesson playback. The notes of all section lines count
 * as one list in section order. `labels` names a "Whole" entry followed by one entry per line.
 * `order` picks line visits from an explicit selection, the lesson's stored playback sequence, or
 * a default pattern, then expands each visit into that line's note indices.
 */
package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public final class NativeCompositionPattern {
  public static String[] labels(NativeLibrary.Exercise exercise) {
    List<String> labels = new ArrayList<>();
    labels.add("Whole " + (exercise.lessonType.equals("composition") ? "composition" : exercise.lessonType.equals("song") ? "song" : exercise.lessonType));
    Map<String, Integer> counts = new HashMap<>();
    for (NativeLibrary.Section section : exercise.sections) {
      for (List<Swara> line : section.phrases) {
        int number = counts.getOrDefault(section.name, 0) + 1;
        counts.put(section.name, number);
        labels.add("Repeat " + section.name + " · Line " + number);
      }
    }
    return labels.toArray(new String[0]);
  }

  public static int[] order(NativeLibrary.Exercise exercise, int selected) {
    // A negative selection means no selection, so the stored or default order is used.
    return order(exercise, selected < 0 ? null : new int[] { selected });
  }

  public static int[] order(NativeLibrary.Exercise exercise, int[] selectedLines) {
    if (exercise.lessonType.equals("vistar")) {
      // Vistar lessons ignore any selection and play every note in turn.
      int[] all = new int[exercise.notes.size()];
      for (int i = 0; i < all.length; i++) all[i] = i;
      return all;
    }
    List<Integer> starts = new ArrayList<>();
    List<Integer> lengths = new ArrayList<>();
    List<String> names = new ArrayList<>();
    // `offset` is the position of each line's first note in the combined note list.
    int offset = 0;
    for (NativeLibrary.Section section : exercise.sections) {
      for (List<Swara> line : section.phrases) {
        starts.add(offset);
        lengths.add(line.size());
        names.add(section.name);
        offset += line.size();
      }
    }
    List<Integer> lineOrder = new ArrayList<>();
    if (selectedLines != null) {
      // An empty array is rejected, while null falls through to the other orders.
      if (selectedLines.length == 0) throw new IllegalArgumentException("Choose at least one line");
      for (int selected : selectedLines) {
        if (selected < 0 || selected >= starts.size()) throw new IllegalArgumentException("Choose an available line");
        lineOrder.add(selected);
      }
    } else if (exercise.teachingData != null && !exercise.teachingData.isNull("playbackSequence")
        && !exercise.teachingData.optString("playbackSequence").trim().isEmpty()) {
      try {
        JSONArray playbackSequence = LessonSequence.clean(exercise.teachingData.get("playbackSequence"), starts.size());
        for (int i = 0; i < playbackSequence.length(); i++) lineOrder.add(playbackSequence.getInt(i));
      } catch (Exception e) {
        // Any parse or range error from the stored sequence is rethrown with the same message.
        throw new IllegalArgumentException(e.getMessage());
      }
    } else {
      // Compositions play each line twice and return to the first line twice before the antara.
      boolean antaraPrepared = false;
      for (int i = 0; i < starts.size(); i++) {
        // Only triggers for a line after the first, and only once. Lines Sthayi, Sthayi, Antara
        // give 0,0,1,1,0,0,2,2; other lesson types give 0,1,2.
        if (exercise.lessonType.equals("composition") && !antaraPrepared && i > 0 && names.get(i).toLowerCase(Locale.ROOT).matches(".*(antara|anthara|अंतरा).*")) {
          lineOrder.add(0);
          lineOrder.add(0);
          antaraPrepared = true;
        }
        lineOrder.add(i);
        if (exercise.lessonType.equals("composition")) lineOrder.add(i);
      }
    }
    List<Integer> indices = new ArrayList<>();
    for (int line : lineOrder) {
      // With lengths [3, 2] and order [1, 0], starts are [0, 3], so the result is 3, 4, 0, 1, 2.
      for (int i = 0; i < lengths.get(line); i++) indices.add(starts.get(line) + i);
    }
    int[] out = new int[indices.size()];
    for (int i = 0; i < out.length; i++) out[i] = indices.get(i);
    return out;
  }
}
