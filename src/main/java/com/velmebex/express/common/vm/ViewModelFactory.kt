/*
 * Builds the supported view models for a ViewModelProvider, each with a new repository over a new
 * data source. create tests the requested class against four view model types in turn and returns
 * the first match. Any other class throws IllegalArgumentException.
 */
package com.velmebex.express.common.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.velmebex.express.bigbar.keeper.issue.IssueViewModel
import com.velmebex.express.configuration.ConfigurationDataSource
import com.velmebex.express.configuration.ConfigurationRepository
import com.velmebex.express.counting.datasource.CountingDataSource
import com.velmebex.express.counting.repository.CountingRepository
import com.velmebex.express.counting.viewmodel.CountingViewModel
import com.velmebex.express.dial.datasource.DialDataSource
import com.velmebex.express.dial.repository.DialRepository
import com.velmebex.express.issue.ReportKitIssueViewModel
import com.velmebex.express.main.dial.viewmodel.DialViewModel
import com.velmebex.express.parcel.ParcelDataSource
import com.velmebex.express.parcel.ParcelRepository
import com.velmebex.express.reportissue.ReportIssueDataSource
import com.velmebex.express.reportissue.ReportIssueRepository

class ViewModelFactory : ViewModelProvider.Factory {

    /**
     * The casts to T are unchecked, but each branch runs only when the built class is assignable
     * to modelClass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Because the tests use isAssignableFrom, requesting a supertype such as ViewModel itself
        // matches this first branch and yields an IssueViewModel.
        return if (modelClass.isAssignableFrom(IssueViewModel::class.java)) {
            IssueViewModel(
                    ParcelRepository(ParcelDataSource()),
                    ConfigurationRepository(ConfigurationDataSource())) as T
        } else if (modelClass.isAssignableFrom(DialViewModel::class.java)) {
            DialViewModel(DialRepository(DialDataSource())) as T
        } else if (modelClass.isAssignableFrom(ReportKitIssueViewModel::class.java)) {
            // This view model and IssueViewModel each get their own ParcelRepository, so no
            // repository instance is shared between view models or between calls.
            ReportKitIssueViewModel(
                    ReportIssueRepository(ReportIssueDataSource()),
                    ParcelRepository(ParcelDataSource())
            ) as T
        } else if (modelClass.isAssignableFrom(CountingViewModel::class.java)) {
            CountingViewModel(CountingRepository(CountingDataSource())) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
