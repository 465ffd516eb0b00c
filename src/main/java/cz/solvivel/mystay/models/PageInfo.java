/*
 * Pairs a page's link id with a type id, both nullable.
 */
package cz.solvivel.mystay.models;

public class PageInfo {

    public Integer id_link;
    public Integer id_type;
}
