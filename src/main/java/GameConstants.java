/**
 * Marker for the play canvas; it declares nothing that GameCanvas2 reads.
 */
public interface GameConstants {
}
