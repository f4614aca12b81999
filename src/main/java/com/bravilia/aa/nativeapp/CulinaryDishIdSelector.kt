/*
 * Function object that returns the id of whichever dish it receives.
 */
package com.bravilia.aa.nativeapp

private object CulinaryDishIdSelector : (CulinaryDish) -> String {
    override fun invoke(dish: CulinaryDish): String = dish.id
}
