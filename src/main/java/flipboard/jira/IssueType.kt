package flipboard.jira

/** The Jira issue types the reporter offers, with Jira's default issue type ids. */
enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("New Feature", "2"),
    TASK("Task", "3")
}
