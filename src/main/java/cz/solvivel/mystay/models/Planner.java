/*
 * Holds one planner row with title, start and end times, location and description. The
 * one-argument constructor instead builds a date-heading row, with the label in title and
 * datumLine set; useGap starts false either way.
 */
package cz.solvivel.mystay.models;

public class Planner {
	
	public static String[] tableColumns = {
		"_id",
		"title",
		"dt_start",
		"dt_end",
		"location",
		"description",
		"createDate",
		"valid",
	};
	
	public Integer _id;
    public String title;
    public Long dt_start;
    public Long dt_end;
    public String location;
    public String description;
    public Long createDate;
    
    public boolean datumLine;
    public boolean useGap;

    
    public Planner() {
    	datumLine = false;
    	useGap = false;
    }
    
    //datum line
    public Planner(String datum) {
    	title = datum;
    	datumLine = true;
    	useGap = false;
    }
    
}
