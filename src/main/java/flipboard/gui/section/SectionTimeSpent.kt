/*
 * Pairs a section id with a time-spent value.
 */
package flipboard.gui.section

class SectionTimeSpent (val sectionId: String, val timeSpent: Long)
