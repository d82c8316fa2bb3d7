package iptv.shared.data.request

/**
 * The ad/app placement a request is made for.
 */
class PlacementId(val id: String)

/**
 * A one-off signal from a view model to its screen.
 */
class Event(val name: String)
