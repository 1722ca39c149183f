/*
 * Carries a user session, a section, a root topic id and an optional title.
 */
package flipboard.service

internal class SectionTitleTask(user: UserSession2, override val section: Section, val rootTopicId: String,
                                val title: String?) : UserHolder(user)
