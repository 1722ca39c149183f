/*
 * Carries a single key string, the only value this response type holds.
 */
package flipboard.jira.model

import serialization.JavaSerializable

class IssueResponse(val key: String) : JavaSerializable()
