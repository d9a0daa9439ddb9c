;; Implements the Choice profunctor, which lets a profunctor act on one branch of an Either and
;; pass the other branch through unchanged. Callers use `left'` and `right'`. Each checks that its
;; argument satisfies the protocol, calls the matching protocol method, and falls back to the
;; opposite method wrapped in `dimap mirror mirror` when that call returns nil. Plain functions get
;; a direct instance. The law helpers at the end return booleans, so they can serve as predicates
;; with generated functions and values.
(ns ^{:doc "Choice profunctor \u2014 operates on one branch of a sum (Either).\n   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html\n\n   In Haskell: class Profunctor p => Choice p where\n     left'  :: p a b -> p (Either a c) (Either b c)\n     right' :: p a b -> p (Either c a) (Either c b)\n\n   Choice lets a profunctor handle one branch of a coproduct while passing\n   the other branch through unchanged. `left'` handles the Left case;\n   `right'` handles the Right case.\n\n   \u2500\u2500 Connection to Prism \u2500\u2500\n   A Prism focuses on one branch of a sum type (a constructor match, a Maybe\n   unwrap). The profunctor encoding of a Prism is:\n     type Prism s t a b = forall p. Choice p => p a b -> p s t\n   The `right'` operation is what makes this work: a Prism projects s into\n   Either t a (miss or hit), applies the profunctor to the hit, then injects\n   b back into t.\n\n   \u2500\u2500 Relationship to Strong \u2500\u2500\n   Strong handles products (AND \u2014 both components present).\n   Choice handles coproducts (OR \u2014 one branch active).\n   Together they give AffineTraversal (at-most-one focus in a sum-of-products).\n\n   Laws (in Clojure syntax):\n     ;; left' preserving: extracting Left from left' gives the same as applying then wrapping\n     (lmap (either id (const x)) (left' pab)) = (rmap (either id (const x)) (left' pab))\n     ;; left' passthrough: Right values pass through unchanged\n     ((left' f) (right v))                    = (right v)\n     ;; right' preserving and passthrough: symmetric with left'\n     ((right' f) (left v))                    = (left v)\n\n   Minimal complete definition: left' OR right'.\n     - right' = dimap mirror mirror . left'\n     - left'  = dimap mirror mirror . right'\n   where mirror swaps Left and Right.\n\n   Instances defined in this file:\n     Function \u2014 the canonical Choice profunctor (applies to one branch of Either).\n\n   Instances defined elsewhere:\n     Star    \u2014 effectful choice (requires Applicative f for pure on passthrough).  (profunctor/star.cljc)\n     Tagged  \u2014 injects into Either branch directly.                                (profunctor/tagged.cljc)"}
  hyperfiddle.ct.profunctor.choice
  (:require [hyperfiddle.ct.profunctor :as p :refer [Profunctor dimap lmap rmap]]
            [hyperfiddle.ct.either :refer [left right left? right? from-left from-right either]]
            [hyperfiddle.ct.function :refer [id]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

(defn- mirror
  "mirror :: Either a b -> Either b a
   Swap Left and Right. Used to derive left' from right' and vice versa."
  [eab]
  ;; Anything not Left goes to the second branch and is read as Right. For example, (left 3)
  ;; becomes (right 3) and (right 3) becomes (left 3). The nil passed to from-left and from-right
  ;; is only the default used when the branch does not match.
  (if (left? eab)
    (right (from-left nil eab))
    (left (from-right nil eab))))

(defprotocol Choice
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html#t:Choice
   Profunctors that can handle one branch of a sum (Either), passing the
   other branch through unchanged.

   Laws:
     ((left' f) (right v))   = (right v)     — Right passes through
     ((right' f) (left v))   = (left v)      — Left passes through

   Superclass: Profunctor.
   Minimal complete definition: -left' OR -right'."
  (-left' [pab] "left' :: Choice p => p a b -> p (Either a c) (Either b c)
     Handle the Left branch, passing Right through unchanged.")
  (-right' [pab] "right' :: Choice p => p a b -> p (Either c a) (Either c b)
     Handle the Right branch, passing Left through unchanged."))

(defn left'
  "left' :: Choice p => p a b -> p (Either a c) (Either b c)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html#v:left-39-
   Handle the Left branch of an Either, passing Right through unchanged.
   If only -right' is implemented, derives via: dimap mirror mirror (right' pab)."
  [pab]
  ;; The error carries the argument's type under :type, so callers can see which value lacked an
  ;; instance.
  (if (satisfies? Choice pab)
    (let [result (-left' pab)]
      ;; A nil result from -left' is treated as "not provided". The opposite method's result is
      ;; then conjugated by mirror: the input is swapped, handled on the Right, and the output is
      ;; swapped back.
      (if (nil? result)
        (dimap mirror mirror (-right' pab))
        result))
    (throw (ex-info "Object does not satisfy Choice" {:type (type pab)}))))

(defn right'
  "right' :: Choice p => p a b -> p (Either c a) (Either c b)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html#v:right-39-
   Handle the Right branch of an Either, passing Left through unchanged.
   If only -left' is implemented, derives via: dimap mirror mirror (left' pab)."
  [pab]
  (if (satisfies? Choice pab)
    (let [result (-right' pab)]
      ;; This is the same nil-triggered fallback as in left', with the roles of -left' and -right'
      ;; exchanged.
      (if (nil? result)
        (dimap mirror mirror (-left' pab))
        result))
    (throw (ex-info "Object does not satisfy Choice" {:type (type pab)}))))

;; The reader conditional picks the host's function type: clojure.lang.Fn on the JVM and function
;; in ClojureScript.
(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Choice
  (-left' [f]
    (fn [eac]
      ;; Only Right values are forwarded untouched, as the same object. Every other input is
      ;; unwrapped as a Left. For example, ((left' inc) (left 1)) gives (left 2), and ((left' inc)
      ;; (right 1)) returns the (right 1) it was given.
      (if (right? eac)
        eac
        (left (f (from-left nil eac))))))
  (-right' [f]
    (fn [eca]
      ;; This mirrors -left': only Left values pass through, and everything else is unwrapped as
      ;; Right and rewrapped after f. For example, ((right' inc) (right 1)) gives (right 2).
      (if (left? eca)
        eca
        (right (f (from-right nil eca)))))))

(tests
  "Functions are Choice"
  ;; This holds because the extend-type above covers every host function, including core functions
  ;; such as inc.
  (satisfies? Choice inc) := true)

;; ---- Property-based tests ----

(defn left'-applies-law
  "left' applies f to Left values: ((left' f) (left a)) = (left (f a))"
  [f a]
  ;; Both sides are compared with =. The law therefore holds only as far as Either values compare
  ;; equal by their contents.
  (= ((left' f) (left a))
     (left (f a))))

(defn left'-passthrough-law
  "left' passthrough: Right values pass through unchanged.
   ((left' f) (right v)) = (right v)"
  [f v]
  ;; The passthrough case checks that f is never applied to a Right input.
  (= ((left' f) (right v))
     (right v)))

(defn right'-applies-law
  "right' applies f to Right values: ((right' f) (right a)) = (right (f a))"
  [f a]
  (= ((right' f) (right a))
     (right (f a))))

(defn right'-passthrough-law
  "right' passthrough: Left values pass through unchanged.
   ((right' f) (left v)) = (left v)"
  [f v]
  ;; This succeeds whatever f would do, because f is not called for a Left input.
  (= ((right' f) (left v))
     (left v)))
