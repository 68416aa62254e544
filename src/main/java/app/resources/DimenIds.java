/*
 * Holds compile-time int constants for dimension resources, with no methods or state; callers pass
 * a constant wherever a dimension resource identifier is expected. Because each is a static final
 * primitive set to a constant expression, Java inlines its value into the code that reads it, so
 * changing a value here takes effect only after those callers are recompiled.
 */
package app.resources;

/**
 * Integer constants for the application's "dimen" resources. Each constant
 * bears the resource's name; its value is the resource identifier.
 */
public final class DimenIds {
	/**
	 * Values rise in listing order and run consecutively within each name group, so this group
	 * covers seven adjacent identifiers.
	 */
	public static final int compat_button_inset_horizontal_material = 0x7f070080;
	public static final int compat_button_inset_vertical_material = 0x7f070081;
	public static final int compat_button_padding_horizontal_material = 0x7f070082;
	public static final int compat_button_padding_vertical_material = 0x7f070083;
	public static final int compat_control_corner_material = 0x7f070084;
	public static final int compat_notification_large_icon_max_height = 0x7f070085;
	public static final int compat_notification_large_icon_max_width = 0x7f070086;
	/**
	 * A new run starts here; the value jumps past the previous group instead of continuing by one.
	 */
	public static final int fastscroll_default_thickness = 0x7f0700d7;
	public static final int fastscroll_margin = 0x7f0700d8;
	public static final int fastscroll_minimum_range = 0x7f0700d9;
	/**
	 * Another jump begins this three-identifier run.
	 */
	public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700f2;
	public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700f3;
	public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700f4;
	/**
	 * The last run holds fifteen consecutive identifiers through the end of the class.
	 */
	public static final int notification_action_icon_size = 0x7f07015c;
	public static final int notification_action_text_size = 0x7f07015d;
	public static final int notification_big_circle_margin = 0x7f07015e;
	public static final int notification_content_margin_start = 0x7f07015f;
	public static final int notification_large_icon_height = 0x7f070160;
	public static final int notification_large_icon_width = 0x7f070161;
	public static final int notification_main_column_padding_top = 0x7f070162;
	public static final int notification_media_narrow_margin = 0x7f070163;
	public static final int notification_right_icon_size = 0x7f070164;
	public static final int notification_right_side_padding_top = 0x7f070165;
	public static final int notification_small_icon_background_padding = 0x7f070166;
	public static final int notification_small_icon_size_as_large = 0x7f070167;
	public static final int notification_subtext_size = 0x7f070168;
	public static final int notification_top_pad = 0x7f070169;
	public static final int notification_top_pad_large_text = 0x7f07016a;

}
