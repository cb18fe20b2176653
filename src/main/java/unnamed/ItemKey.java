package unnamed;

/**
 * Marks what a contact-list row stands for (a contact or a group), so the row that had focus can
 * be found again after the list is rebuilt.
 */
public interface ItemKey {
}
