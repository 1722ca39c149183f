/*
 * Launch screen that starts Branch session setup through the view model and finishes itself once
 * setup reports back.
 */
package com.flipboard.branch

import android.os.Bundle
import androidx.activity.viewModels

class BranchLaunchActivity : StartPage() {
    private val viewModel: BranchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initBranch(this) { finish() }
    }
}
