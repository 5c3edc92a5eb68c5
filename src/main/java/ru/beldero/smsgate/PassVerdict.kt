package ru.beldero.smsgate

/**
 * Итог прогона и его семантика для учёта здоровья воркера.
 *
 * Холостой прогон, где есть только отложенные смс, сам по себе ещё не признак живой периодики
 * ([heartbeat]); активность отмечает только [didWork].
 */
data class PassVerdict(
    /** Считать ли прогон признаком живой периодики. */
    val heartbeat: Boolean,
    /** Холостой прогон: работы не было, лимитов не было, но есть отложенные смс. */
    val idle: Boolean,
    /** Продлевать ли серию холостых отложенных прогонов — только когда хранилище не подвело. */
    val touchDeferredStreak: Boolean,
    /** Была ли хоть одна смс в работе (отправлена, пропущена, упала, отвергнута или с неизвестным исходом). */
    val didWork: Boolean,
) {
    companion object {
        /**
         * [storageFailed] — сбой хранилища: холостой прогон тогда всё равно засчитывается как
         * [heartbeat], но серию отложенных ([touchDeferredStreak]) не продлевает.
         */
        fun of(
            sent: Int,
            skipped: Int,
            failed: Int,
            rejected: Int,
            unknown: Int,
            deferred: Int,
            limited: Int,
            storageFailed: Boolean,
        ): PassVerdict {
            val didWork = sent > 0 || skipped > 0 || failed > 0 || rejected > 0 || unknown > 0
            val idle = !didWork && limited == 0 && deferred > 0
            return PassVerdict(
                heartbeat = !idle || storageFailed,
                idle = idle,
                touchDeferredStreak = idle && !storageFailed,
                didWork = didWork,
            )
        }
    }
}
