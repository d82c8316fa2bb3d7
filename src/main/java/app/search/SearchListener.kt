package app.search

/**
 * What the search bar tells its screen.
 */
interface SearchListener {
    fun onQuerySubmit(keyword: String)
    /**
     * Only submit and close must be handled; the others do nothing by default.
     */
    fun onQueryChange(keyword: String) {}
    fun onSearchClick() {}
    fun onClose()
}
