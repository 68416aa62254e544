package app.card;

/**
 * Marks a card type.
 */
public interface CardLike {
}
