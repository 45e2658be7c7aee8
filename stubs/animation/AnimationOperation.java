package animation;

/** Stand-in for a fragment transition's animation operation; effect.controller runs it. */
public final class AnimationOperation {
    public final Effect effect;

    public AnimationOperation(OperationController controller) {
        this.effect = new Effect(controller);
    }

    public static final class Effect {
        public final Object controller;

        Effect(Object controller) {
            this.controller = controller;
        }
    }
}
