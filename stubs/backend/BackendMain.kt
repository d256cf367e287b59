// Stand-in for the app's mobile backend, used by tests and the start command (or run by hand); not
// part of the app. Starts BackendStub on 127.0.0.1 (port 8080, or the first argument) and blocks.
package backend

fun main(args: Array<String>) {
    val stub = BackendStub(port = args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("[backend] listening on ${stub.baseUrl}")
    Thread.currentThread().join()
}
