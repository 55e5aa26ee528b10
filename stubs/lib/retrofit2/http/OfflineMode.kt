// Stand-in for the app's Retrofit method mark @OfflineMode (not part of any served Retrofit): it marks
// service methods whose requests are queued for replay when the network fails.
package retrofit2.http

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OfflineMode(val value: Boolean)
