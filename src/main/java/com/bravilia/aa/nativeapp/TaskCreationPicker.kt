/*
 * Lists five task creation pickers: store, product, executor, deadline, photo.
 */
package com.bravilia.aa.nativeapp

private enum class TaskCreationPicker {
    Store,
    Product,
    Executor,
    Deadline,
    Photo,
}
