;; Provides id, a curried const, and a wrapper that caches the result of its first call in an atom.
(ns ^{:doc "Functions of Haskell's Prelude and Data.Function.
   https://hackage.haskell.org/package/base/docs/Data-Function.html"}
  hyperfiddle.ct.function)

(defn id
  "id :: a -> a
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:id"
  [a] a)

(defn const
  "const :: a -> b -> a
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:const
   Curried \u2013 (const a) returns a fn ignoring its argument."
  ([a] (fn [_b] a))
  ([a _b] a))

(defn run-once
  "Wrap f so that it is called once, on the first call; every later call
   returns that cached result, whatever its argument."
  [f]
  ;; ::none marks the empty cache, so a nil or false result from f is still cached.
  (let [cache (atom ::none)]
    (fn [x]
      (let [v @cache]
        (if (= ::none v)
          (reset! cache (f x))
          v)))))
