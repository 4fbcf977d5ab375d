/**
 * Created once by the HeadsCanvas constructor; it holds nothing the game reads.
 */
final class Bootstrap {
}
