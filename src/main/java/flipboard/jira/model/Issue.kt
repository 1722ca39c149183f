/*
 * Wraps an IssueFields value as the only field of an issue.
 */
package flipboard.jira.model

import serialization.JavaSerializable

class Issue(
        val fields: IssueFields
) : JavaSerializable()
