/*
 * Gson-mapped page counters for multipage responses; any field missing from the JSON stays 0.
 */
package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * Pagination for multipage responses
 */
class EightTracksPagination {

    @SerializedName("current_page") var currentPage: Int = 0
    @SerializedName("next_page") var nextPage: Int = 0
    @SerializedName("per_page") var perPage: Int = 0
    /**
     * Gson fills this property from either the prevous_page key or the previous_page key,
     * whichever appears.
     */
    @SerializedName(value = "prevous_page", alternate = arrayOf("previous_page")) var previousPage: Int = 0
    @SerializedName("total_entries") var totalEntries: Int = 0
    @SerializedName("total_pages") var totalPages: Int = 0
}
