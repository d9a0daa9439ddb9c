;; Provides two helpers: one stores superclass links as metadata on protocol vars, and one curries
;; a function to a fixed arity.
(ns hyperfiddle.ct.clojure-helpers
  "Helpers that Clojure lacks for encoding type classes: superclass declarations and currying.")

(defn ensure-superclass!
  "Record on protocol `sub` that its Haskell superclasses are `supers`, e.g.
   (ensure-superclass! Traversable Functor Foldable) for
   class (Functor t, Foldable t) => Traversable t.
   Documentation only: instances are not checked, since Clojure extends
   protocols one at a time (Const is Traversable without being Foldable)."
  [sub & supers]
  ;; (:var sub) reads the var from the protocol map; the supers become a vector of vars under
  ;; :superclasses.
  (alter-meta! (:var sub) assoc :superclasses (mapv :var supers)))

(defn curry
  "Curry `f` of arity `n` over the arguments given so far: with n of them,
   call f; with fewer, return a function awaiting the rest.
   (curry 2 peek s) returns (fn [wa] (peek s wa))."
  [n f & args]
  ;; With n 2, (curry 2 f a) returns a fn, and calling it with b reaches (apply f [a b]); arguments
  ;; beyond n are also passed to f.
  (if (>= (count args) n)
    (apply f args)
    (fn [& more] (apply curry n f (concat args more)))))
