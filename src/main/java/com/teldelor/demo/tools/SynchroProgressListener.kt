package com.teldelor.demo.tools

/**
 * Told how a data synchronisation goes: the size of the current download, the progress of reading
 * it, each change of state, and a refusal of the user's credentials.
 */
abstract class SynchroProgressListener {

    enum class SynchroState {
        Unknown, PrepareDB, Download, PrepareData, NoInternet, TryToRepeat, Finish
    }

    abstract fun synchroProgressMax(total: Int)

    abstract fun synchroProgress(progress: Int)

    abstract fun synchroChangeState(newState: SynchroState)

    abstract fun synchroUnauthorizedAccess()

    /**
     * Ignores everything; used where nobody follows the synchronisation.
     */
    class SimpleSynchroProgressListener : SynchroProgressListener() {
        override fun synchroProgressMax(total: Int) {}

        override fun synchroProgress(progress: Int) {}

        override fun synchroChangeState(newState: SynchroState) {}

        override fun synchroUnauthorizedAccess() {}
    }
}
