/*
 * The states of PelririxStats.initialise. Only NOT_INITIALISED lets it start.
 */
package app.stats.request

enum class SdkState {
    NOT_INITIALISED,
    INITIALISING,
    INITIALISED
}
