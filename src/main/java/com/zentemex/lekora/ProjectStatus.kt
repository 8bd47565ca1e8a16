package com.zentemex.lekora

// Several statuses share the "Pending" display label.
enum class ProjectStatus(val label: String) {
    /**
     * Filter by enum value, not label, to tell pending stages apart.
     */
    Sent("Pending"), Responses("Pending"), Proposal("Pending"),
    Started("In Progress"), Closed("Closed")
}
