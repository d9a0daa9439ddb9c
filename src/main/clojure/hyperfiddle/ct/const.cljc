;; Wraps one value and gives it the category-theory protocols so that mapping leaves it untouched
;; while combining merges the held values. fmap and contramap return the same instance, and bimap
;; applies only its first function. fapply and <> both join the two inner values with the inner
;; type's own <>, so the result depends on what is wrapped. pure and mempty are multimethods
;; dispatched on Const that build an empty inner value from the monoid context. For that reason,
;; callers bind both the applicative context and the monoid context before calling pure.
(ns ^{:doc "The Const functor: holds a value of type `a` while ignoring the phantom
   type parameter `b` in `Const a b`.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Const.html

   In Haskell: newtype Const a b = Const { getConst :: a }

   Why fmap is a no-op:
   The `b` in `Const a b` is phantom \u2014 there is no value of type `b` inside
   the structure. `fmap f (Const x) = Const x` because there's nothing of
   type `b` to apply `f` to. This trivially satisfies the Functor laws.

   Why <*> accumulates via Semigroup:
   The Applicative instance for Const requires `Monoid a`:
     pure _ = Const mempty       \u2014 the value is phantom, pure ignores it
     Const f <*> Const v = Const (f <> v)  \u2014 accumulate the `a` values
   This is the entire point of Const: it turns monoid accumulation into an
   Applicative effect. Any Applicative pipeline composed with Const collects
   a monoidal summary instead of computing values.

   Key use cases:

   1. Traversable \u2192 Foldable bridge:
      foldMap f = getConst . traverse (Const . f)
      When f = Const m, traverse accumulates m values via <>, and the
      structure's shape (t b) is phantom \u2014 it doesn't exist.

   2. Lens view:
      view l s = getConst (l Const s)
      A van Laarhoven lens `(a -> f b) -> s -> f t` specializes to
      `(a -> Const a b) -> s -> Const a t` \u2014 the phantom `t` is discarded
      and the focused `a` is extracted.

   Context requirements:
   Using Const as an Applicative requires TWO context vars:
   - `ap/*context*`     bound to `Const` \u2014 for `pure` dispatch
   - `monoid/*context*` bound to the inner monoid's type token \u2014 for `mempty`
   The caller sets up both, typically via `with-context` macros:

   ```clojure
   (ap/with-context Const
     (monoid/with-context []            ; inner monoid = PersistentVector
       (pure :anything)))               ; \u2192 (->Const [])
   ```

   Why TWO context vars (not one):
   Not all Applicatives are Monoids (Either is Applicative but not Monoid)
   and not all Monoids are Applicatives (String is Monoid but not Applicative).
   Const sits at the intersection \u2014 it IS an Applicative, but its implementation
   DELEGATES to a Monoid. The two hierarchies are independent."}
  hyperfiddle.ct.const
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.bifunctor :as bf :refer [Bifunctor bimap]]
            [hyperfiddle.ct.contravariant :as contra :refer [Contravariant]]
            [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative fapply liftA2]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.rcf :refer [tests]]))

;; newtype Const a b = Const { getConst :: a }
;; The second type parameter `b` is phantom — it exists in the type but
;; has no corresponding term-level representation.
(deftype Const [a]
  Object
  ;; str joins the parts with no separator, so (->Const 42) renders as
  ;; #hyperfiddle.ct.const/Const[42], with the syntax-quoted symbol fully qualified.
  (toString [_] (str "#" `Const [a]))
  ;; The hash mixes the qualified symbol's hash with the inner value's hash, so two instances
  ;; holding equal values hash alike. This matches equals.
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Const) (hash a)))
  ;; Comparing with a bare inner value is false because the other side must itself be a Const.
  ;; Inner values use Clojure =, so a vector matches an equal list.
  (equals [_ other] (and (instance? Const other) (= a (.-a ^Const other))))

  Applicative
  ;; <*> :: Const a (x -> y) -> Const a x -> Const a y
  ;; Accumulate the `a` values via Semigroup. The function parameter is
  ;; irrelevant — there's nothing to apply it to.
  (-fapply [this other] (Const. (<> a (.-a ^Const other))))

  Bifunctor
  ;; bimap f g (Const a) = Const (f a)
  ;; f is the first-parameter function, honored on the `a` value.
  ;; g is the second-parameter function, irrelevant — `b` is phantom.
  (-bimap [_ f g] (Const. (f a)))

  Semigroup
  ;; (<>) for Const = accumulate inner monoid values.
  ;; Requires Semigroup on `a`, NOT on the container.
  (-<> [this other] (Const. (<> a (.-a ^Const other))))

  Contravariant
  ;; contramap f = id (phantom — no value of type b to pre-compose f with)
  (-contramap [this f] this)

  Functor
  ;; fmap f = id (phantom — no value of type b to apply f to)
  (-fmap [this f] this))

;; ---------------------------------------------------------------------------
;; Printing
;; ---------------------------------------------------------------------------

(defmethod print-method Const [^Const v ^java.io.Writer w]
  ;; Writes the toString text so that pr, prn and the REPL print the same form. The method returns
  ;; nil.
  (.write w (.toString v))
  nil)

;; ---------------------------------------------------------------------------
;; Applicative multimethods
;; ---------------------------------------------------------------------------

;; pure :: a -> Const a b
;; Dispatches on *context* bound to Const.
;;
;; The value `_a` is IGNORED — Const is phantom in `b` and the `a` position
;; is always filled with `mempty` (the identity of the inner monoid).
;; This is why pure requires a second context var: the caller must bind
;; monoid/*context* to know WHICH mempty to use.
(defmethod ap/-pure Const [_a]
  ;; For example, with [] as the monoid context, (pure :anything) yields (->Const []).
  (->Const (mempty)))    ;; (mempty) reads monoid/*context* — the inner monoid

;; mempty for Const wraps the mempty of the inner monoid held in the context value
(defmethod monoid/-mempty Const []
  (->Const (mempty (.-a monoid/*context-value*))))

;; ---------------------------------------------------------------------------
;; Extraction
;; ---------------------------------------------------------------------------

(defn getConst
  "getConst :: Const a b -> a
   https://hackage.haskell.org/package/base/docs/Data-Functor-Const.html#v:getConst
   Extract the inner value, discarding the phantom type parameter."
  [^Const const]
  ;; The argument must be a Const. Use const? first when the value's type is uncertain.
  (.-a const))

(defn const?
  "Test if a value is a Const instance."
  [x]
  (instance? Const x))

;; Each := asserts that the left expression equals the right value when rcf tests are enabled.
(tests

  ;; Constructor and accessor
  (getConst (->Const 42)) := 42
  (getConst (->Const "hello")) := "hello"
  ;; Any value can be wrapped. Its type matters only once two instances are combined or an empty
  ;; value is asked for.
  (getConst (->Const [1 2 3])) := [1 2 3]

  ;; Functor — fmap is no-op (phantom b)
  (getConst (fmap inc (->Const 5))) := 5
  ;; fmap hands back the same instance, so the function is never called and 21 survives.
  (getConst (fmap #(* 2 %) (->Const 21))) := 21

  ;; Bifunctor — bimap honors first function
  (getConst (bimap inc identity (->Const 5))) := 6
  ;; Only the first function runs, so "hello" becomes "HELLO". String/.length is never applied.
  (getConst (bimap #(.toUpperCase %) String/.length (->Const "hello"))) := "HELLO"

  ;; Contravariant — contramap is no-op (phantom b)
  (getConst (contra/contramap #(* % 2) (->Const :m))) := :m

  ;; Semigroup — dispatches on inner type
  (getConst (<> (->Const [1 2]) (->Const [3 4]))) := [1 2 3 4]
  ;; The inner <> dispatches on keywords, and per this assertion the right operand is kept.
  (getConst (<> (->Const :a) (->Const :b))) := :b   ;; keyword Semigroup = second wins

  ;; Monoid — mempty produces identity
  (mempty (->Const [1 2])) := (->Const [])
  ;; An empty vector on the left leaves [1 2] unchanged, which shows the left-identity law.
  (getConst (<> (mempty (->Const [1 2])) (->Const [1 2]))) := [1 2]

  ;; Applicative — pure requires both context vars
  (ap/with-context Const
    (monoid/with-context []
      ;; Nested contexts supply Const for pure and [] for the inner mempty. The :anything argument
      ;; is dropped.
      (getConst (ap/pure :anything)) := []))

  ;; Applicative — fapply accumulates inner monoid values
  (ap/with-context Const
    (monoid/with-context []
      ;; The functional shape of the left argument is irrelevant: [1 2] and [3 4] concatenate.
      (getConst (fapply (->Const [1 2]) (->Const [3 4]))) := [1 2 3 4]))

  ;; Const with string monoid
  (getConst (<> (->Const "hello") (->Const " world"))) := "hello world"

  ;; Applicative laws (local context sufficient — no Monad/dispatch needed)
  (ap/with-context Const
    ;; The laws hold here because pure always yields (->Const []), and [] is the identity for
    ;; vector concatenation.
    (monoid/with-context []
      ;; Identity: fapply(pure(id), v) = v
      (= (fapply (ap/pure identity) (->Const [1 2]))
         ;; [] joined with [1 2] gives [1 2], which equals v.
         (->Const [1 2])) := true

      ;; Homomorphism: fapply(pure(f), pure(x)) = pure(f(x))
      (let [f #(* 2 %)]
        (= (fapply (ap/pure f) (ap/pure 21))
           ;; Both sides reduce to (->Const []). pure ignores f and 42, and [] joined with [] is
           ;; [].
           (ap/pure (f 21)))) := true

      ;; Interchange: fapply(u, pure(y)) = fapply(pure(f→f(y)), u)
      (let [u (->Const [1])
            y 42]
        (= (fapply u (ap/pure y))
           ;; The left side is [1] joined with [], and the right side is [] joined with [1]. Both
           ;; give [1].
           (fapply (ap/pure #(% y)) u))) := true

      ;; liftA2 — derived combinator, lifts binary function through accumulating effect
      (getConst (liftA2 + (->Const [1 2]) (->Const [3 4]))) := [1 2 3 4])))
