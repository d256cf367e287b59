package id.dorlevex.app.domain

enum class MutationState { Pending, Parked, Rejected }
