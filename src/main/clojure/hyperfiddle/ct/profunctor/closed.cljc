;; Defines a Closed protocol that lifts a profunctor so it acts on the result of a function, and
;; implements it for Clojure functions as post-composition. The public closed function delegates to
;; the protocol method -closed, which dispatches on the type of the profunctor value. The two law
;; helpers and the inline tests build lifted functions through closed and compare them by applying
;; each to a placeholder argument. That argument is ignored by the constant input functions, so its
;; value never matters.
(ns hyperfiddle.ct.profunctor.closed
  "Closed profunctor \u2014 operates under function abstraction.
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Closed.html

   In Haskell: class Profunctor p => Closed p where
     closed :: p a b -> p (x -> a) (x -> b)

   Closed lifts a profunctor into a function space: given `p a b`, produce
   `p (x -> a) (x -> b)` \u2014 the profunctor transforms the *result* of a function,
   for any input type `x`. The `x` passes through untouched.

   \u2500\u2500 Connection to Grate \u2500\u2500
   A Grate focuses on a position inside a Representable functor. The profunctor
   encoding of a Grate is:
     type Grate s t a b = forall p. Closed p => p a b -> p s t
   The `closed` operation is what makes this work: a Representable functor
   `f a \u2245 (Rep f -> a)` is isomorphic to a function space. Grate decomposes
   `s` into `(Rep s -> a)`, applies the profunctor under the function, then
   reconstitutes `(Rep s -> b)` into `t`.

   \u2500\u2500 Relationship to Strong and Choice \u2500\u2500
   Strong = operates inside products (pairs).
   Choice = operates inside coproducts (Either).
   Closed = operates inside exponentials (functions).
   These correspond to the three fundamental type constructors:
   \u00d7, +, and \u2192 (product, coproduct, exponential).

   \u2500\u2500 Why Forget is NOT Closed \u2500\u2500
   Forget r a b = (a -> r) discards b. To implement closed, we'd need
   Forget r (x -> a) (x -> b) = ((x -> a) -> r). But this requires choosing
   a specific x to pass to the function, which we can't do generically.
   This is why you can't `view` through a Grate \u2014 Grates don't have a
   canonical 'get' operation.

   Laws (in Clojure syntax):
     ;; Unit round-trip: closed then evaluating at () recovers the original
     (dimap (fn [_] ()) (fn [f] (f ())) (closed pab))  equivalent to  pab
     ;; Nesting: closing twice = closing once with a curried function
     (closed (closed pab))  equivalent to  (dimap uncurry curry (closed pab))

   Minimal complete definition: closed.

   Instances defined in this file:
     Function \u2014 the canonical Closed profunctor (post-composition).

   Instances defined elsewhere:
     Tagged \u2014 closed on a constant gives a constant function. (profunctor/tagged.cljc)"
  (:require [hyperfiddle.ct.profunctor :as p :refer [Profunctor dimap lmap rmap]]
            [hyperfiddle.ct.function :refer [id]]
            [hyperfiddle.rcf :refer [tests]]))

(defprotocol Closed
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Closed.html#t:Closed
   Profunctors that can operate under function abstraction — transforming
   the result of a function for any input type.

   Laws:
     (dimap (const ()) ($ ()) (closed pab))  behaves like  pab
     (closed (closed pab))  behaves like  (dimap uncurry curry (closed pab))

   Superclass: Profunctor.
   Minimal complete definition: -closed."
  ;; The single method of the protocol, so an instance need only supply this; dispatch is on the
  ;; type of pab.
  (-closed [pab]
    "closed :: Closed p => p a b -> p (x -> a) (x -> b)
     Lift into a function space: transform the result, pass the input through."))

;; Thin public wrapper so callers use a plain function rather than the protocol method; it adds no
;; behaviour of its own.
(defn closed
  "closed :: Closed p => p a b -> p (x -> a) (x -> b)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Closed.html#v:closed
   Lift a profunctor into a function space. The profunctor transforms
   the result of a function, for any input type x."
  [pab] (-closed pab))

;; Function — the canonical Closed profunctor.
;; Post-composition: (closed f) produces a function that first applies
;; an arbitrary g to the input, then applies f to the result.
;; This is the profunctor encoding of "function that returns function."
(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Closed
  ;; Returns a function of g rather than a result, so the lift is lazy. comp passes any arguments
  ;; to g and then feeds g's result to f. For example, ((closed inc) (constantly 5)) yields a
  ;; function returning 6 for any input.
  (-closed [f]
    ;; closed f = fn[g] -> (comp f g)
    ;; Given g : x -> a, produces g >>> f : x -> b
    (fn [g] (comp f g))))

(defn unit-roundtrip-law
  "Unit round-trip: closing then applying at () recovers the original behavior.
   ((closed f) (const a)) applied to () should give (f a)."
  [f a]
  ;; constantly ignores its argument, so the :unit passed below stands for () and any value would
  ;; give the same result. With f = inc and a = 7, both sides are 8.
  (let [const-a (constantly a)]
    (= ((( closed f) const-a) :unit) (f a))))

(defn nesting-law
  "Nesting: closing twice is equivalent to closing with uncurried input.
   ((closed (closed f)) curried-g) x y  =  ((closed f) (fn [x] (curried-g x))) ... 
   For functions: (closed (closed f)) g = fn [x y] -> f (g x y)
                  (closed f) (uncurry g) = fn [(x,y)] -> f (g x y)
   These agree when we account for currying."
  [f a b]
  ;; g is a curried adder, so (g a) is a one-argument function adding a. Closing twice and applying
  ;; to g gives (comp (closed f) g), and applying that to a yields (comp f (g a)), the same
  ;; function as rhs. With f = inc, a = 1 and b = 2, both sides give 4.
  (let [g (fn [x] (fn [y] (+ x y)))]
    (let [lhs (( (closed (closed f)) g) a)
          rhs ((closed f) (g a))]
      (= (lhs b) (rhs b)))))

;; Each := line asserts that the expression on its left equals the value on its right.
(tests
  "Closed: Function instance — post-composition"

  "closed lifts f into a function space: (closed f) g = fn [x] -> f (g x)"
  (((closed inc) (constantly 5)) :unit) := 6

  "closed preserves the identity function"
  (((closed id) (constantly 10)) :unit) := 10

  "unit round-trip: closing then applying at unit recovers original"
  (unit-roundtrip-law inc 7) := true
  (unit-roundtrip-law (fn [x] (* x x)) 3) := true

  "composition law: closed (f >>> g) = closed f >>> closed g"
  ;; Both sides compute double after inc. The left side gives (* 2 (inc 5)) = 12, and the right
  ;; side wraps input in f and then g for the same 12.
  (let [f inc
        g (fn [x] (* x 2))
        lhs (closed (comp g f))
        rhs (comp (closed g) (closed f))
        input (constantly 5)]
    ((lhs input) :unit) := ((rhs input) :unit))

  "closed transforms the output of the input function"
  ;; The input function g ignores its argument, so :any-input stands for any x and the result is
  ;; (inc 42) = 43.
  (let [g (constantly 42)
        pab (closed inc)]
    ;; closed inc applied to const 42 = inc after applying const 42
    ;; = (comp inc g), and (for any x) (inc (g x)) = 43
    ((pab g) :any-input) := 43)

  )
