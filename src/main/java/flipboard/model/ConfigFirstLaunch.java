/*
 * Holds three lists of FirstRunSection entries for first launch: the sections offered for
 * choosing, the default sections and the topic-picker default sections.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.BaseFavorites;

public class ConfigFirstLaunch extends BaseFavorites {
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
