package unnamed;

/**
 * Intro section (game.dat kind 5). It carries no data of its own: it shows what its game.dat
 * entry sets on the Screen (background, images).
 */
public final class IntroSection extends Screen
{
}
