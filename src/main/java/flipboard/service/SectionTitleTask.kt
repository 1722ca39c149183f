package flipboard.service

internal class SectionTitleTask(user: UserSession2, val section: Section, val rootTopicId: String,
                                val title: String?) : UserHolder(user)
