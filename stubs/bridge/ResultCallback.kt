// Stand-in for the Flutter engine's method-call reply under the name the pigeon glue uses.
package bridge

typealias ResultCallback = B4.k
