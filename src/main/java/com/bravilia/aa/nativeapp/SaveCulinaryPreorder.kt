package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.saveCulinaryPreorder(
    session: Session,
    view: CulinaryPreorderView,
    editor: CulinaryPreorderEditor,
    board: CulinaryPreorderBoard,
    input: CulinaryPreorderInput,
): Boolean {
    // Input for a day other than the editor's delivery day is rejected without saving.
    if (editor.deliveryDay != input.day) return false
    return culinaryPreorderDrafts.save(
        session = session,
        selectedDay = view.day,
        board = board,
        base = editor.base,
        draft = input,
    )
}
