/*
 * Wraps a single string id, used by IssueFields for project, components, issue type and reporter.
 */
package flipboard.jira.model

import serialization.JavaSerializable

class Field(val id: String) : JavaSerializable()
