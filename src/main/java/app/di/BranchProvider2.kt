/*
 * Declares one accessor through which callers obtain a BranchRepository.
 */
package app.di

import com.flipboard.branch.BranchRepository

interface BranchProvider2 {
    fun getBranch(): BranchRepository
}
