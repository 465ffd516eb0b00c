package cz.solvivel.mystay.models;

/**
 * The guest's user card (table User). UserActivity stores one; chat, form and guest book read it
 * back with loadFirstUser.
 */
public class User
{
	public static String[] tableUser = new String[] { "_id",
													  "id_user",
													  "name",
													  "email",
													  "phone",
													  "room",
													  "createDate", "valid" };

	public Integer id_user;
	public String name;
	public String email;
	public String phone;
	public String room;

	public User()
	{}
}
