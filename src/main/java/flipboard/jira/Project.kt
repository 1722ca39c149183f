package flipboard.jira

/** The Jira projects (areas) an issue can be filed under. */
enum class Project(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT("Client", "13570", null)
}
