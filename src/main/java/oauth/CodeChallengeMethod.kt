/*
 * Enumerates the two code challenge methods, each given its string form.
 */
package oauth

enum class CodeChallengeMethod(value: String){
    S256("S256"),
    PLAIN("plain")
}
