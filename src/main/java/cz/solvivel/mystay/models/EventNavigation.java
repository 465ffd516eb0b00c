/*
 * Empty class with no fields or methods; only its type exists.
 */
package cz.solvivel.mystay.models;

public class EventNavigation
{
}
